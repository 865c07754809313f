/*
 * Gates each HTTP request on the licence held by LicenseService and records usage as Log entries
 * on LogQueue. A request is refused with 401 when no licence is loaded or when its path falls
 * under a forbidden prefix. Otherwise it runs through the chain inside a content-caching wrapper,
 * so the response body can be read afterwards. The outcome is then classed by status and the
 * licence's log paths into an ACCESS log, an EXCEPTION log with a body excerpt, or nothing. A
 * thrown error is queued with its stack trace and rethrown.
 */
package fr.solmedex.common.lm.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solmedex.common.lm.model.Component.ComponentName;
import fr.solmedex.common.lm.model.ErrorCodes;
import fr.solmedex.common.lm.model.License;
import fr.solmedex.common.lm.model.Log;
import fr.solmedex.common.lm.service.LicenseService;
import fr.solmedex.common.lm.service.LogQueue;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.UrlPathHelper;

@Component
@ConditionalOnWebApplication
public class LmFilter implements Filter {
  private static final Logger log = LoggerFactory.getLogger(LmFilter.class);
  public static final String LICENSE_TOKEN = "token";
  /**
   * It is shared by all requests, and its getRequestUri decodes the URI and cuts off semicolon
   * content such as ;jsessionid.
   */
  private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

  @Autowired
  LicenseService licenseService;
  @Autowired
  LogQueue logQueue;
  @Autowired
  private ObjectMapper mapper;

  @Override
  public void init(FilterConfig fc) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

    final HttpServletRequest request = (HttpServletRequest) req;
    String requestURI = request.getRequestURI();
    final HttpServletResponse response = (HttpServletResponse) resp;
    // The licence is read here for the access check and read again after the chain for the
    // logged-path check.
    License license = licenseService.getLicense();
    if (license != null) {
      log.debug(" License : {}", LicenseService.truncateTokenLicenseToPrint(license, mapper));
    }
    // Forbidden prefixes are matched against the decoded, cleaned path. So /public/../admin/users
    // becomes /admin/users and is refused when /admin is forbidden, while the error text and logs
    // still use the raw URI.
    String normalizedURI = StringUtils.cleanPath(URL_PATH_HELPER.getRequestUri(request));
    // With no licence loaded, every request is refused.
    if (license == null || license.getForbiddenUrlPaths().stream().anyMatch(normalizedURI::startsWith)) {
      // The chain is never called for a refused request; a NOT_AUTHORIZED log with status 401 is
      // queued instead.
      response.sendError(HttpStatus.UNAUTHORIZED.value(), "DBX-LM : Vous n'êtes pas autorisé à utiliser ce service ou ce path : " + requestURI);
      logQueue.add(Log.builder()
                          .servicePath(requestURI)
                          .componentName(getComponentName(requestURI))
                          .createdDate(Instant.now())
                          .type(Log.LogType.EXCEPTION)
                          .version(licenseService.getVersion())
                          .message("Vous n'êtes pas autorisé à utiliser ce service")
                          .statusCode(401)
                          .errorCode(ErrorCodes.NOT_AUTHORIZED)
                          .mac(licenseService.getMac())
                          .build()
      );
      return;
    }
    // The wrapper buffers whatever downstream code writes, so the body can be read for the
    // exception log. The buffered bytes reach the client only through copyBodyToResponse in
    // performResponseAudit.
    ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);
    try {
      chain.doFilter(req, responseWrapper);
      // Log paths are matched against the raw request URI, not the cleaned path used above.
      boolean loggedPath = licenseService.getLicense() != null && licenseService.getLicense().getLogPaths()
                                                                                .stream()
                                                                                .anyMatch(p -> requestURI.startsWith(p));
      // Server errors, and client errors on logged paths, are recorded as exceptions
      if (((HttpServletResponse) resp).getStatus() < 500 && (!loggedPath || ((HttpServletResponse) resp).getStatus() < 400)) {
        if (loggedPath) {
          logQueue.add(Log.builder()
                              .servicePath(requestURI)
                              .componentName(getComponentName(requestURI))
                              .createdDate(Instant.now())
                              .type(Log.LogType.ACCESS)
                              .version(licenseService.getVersion())
                              .mac(licenseService.getMac())
                              .build()
          );
        }
      } else {
        String responseBody = getPayLoadFromByteArray(responseWrapper.getContentAsByteArray(), responseWrapper.getCharacterEncoding());
        // The message is the body up to its first newline, capped at 100 characters, and the
        // exception field holds the first 1000 characters. A body of "Boom\nat x" gives the
        // message Boom. A newline at index 0 counts as none, so the message is then the whole body
        // up to 100 characters.
        logQueue.add(Log.builder()
                            .servicePath(requestURI)
                            .componentName(getComponentName(requestURI))
                            .createdDate(Instant.now())
                            .type(Log.LogType.EXCEPTION)
                            .message(responseBody.substring(0, Math.min(100, responseBody.indexOf("\n") > 0 ? responseBody.indexOf("\n") : responseBody.length())))
                            .exception(responseBody.substring(0, Math.min(1000, responseBody.length())))
                            .errorCode(ErrorCodes.TECHNICAL)
                            .statusCode(((HttpServletResponse) resp).getStatus())
                            .version(licenseService.getVersion())
                            .mac(licenseService.getMac())
                            .build()
        );
      }
      // This is reached only when the chain returned normally.
      performResponseAudit(responseWrapper);
    } catch (Throwable ex) {
      // A thrown error is queued with the status set so far and the trimmed stack trace, then
      // rethrown for the container to handle.
      logQueue.add(Log.builder()
                          .servicePath(requestURI)
                          .componentName(getComponentName(requestURI))
                          .createdDate(Instant.now())
                          .type(Log.LogType.EXCEPTION)
                          .message(ex.getMessage())
                          .exception(getStackTrace(ex))
                          .errorCode(ErrorCodes.TECHNICAL)
                          .statusCode(((HttpServletResponse) resp).getStatus())
                          .version(licenseService.getVersion())
                          .mac(licenseService.getMac())
                          .build()
      );
      throw ex;
    }
  }

  @Override
  public void destroy() {

  }

  /**
   * A non-empty body is logged at debug level, while an empty one, such as a 204's, only logs the
   * status as a warning.
   */
  private void performResponseAudit(ContentCachingResponseWrapper responseWrapper) throws IOException {
    if (responseWrapper != null && responseWrapper.getContentAsByteArray() != null && responseWrapper.getContentAsByteArray().length > 0) {
      log.debug("Reponse Body:: {}", getPayLoadFromByteArray(responseWrapper.getContentAsByteArray(), responseWrapper.getCharacterEncoding()));
    } else {
      performErrorResponseAudit(responseWrapper);
    }
    // Without this copy the client would get no body, since the wrapper still holds it.
    responseWrapper.copyBodyToResponse();
  }

  private void performErrorResponseAudit(ContentCachingResponseWrapper responseWrapper) {
    log.warn("HTTP Error Satus Code::" + responseWrapper.getStatus());
  }

  private ComponentName getComponentName(String path) {
    // Returns the first ComponentName, in enum declaration order, whose path prefixes the URI, or
    // null when none does. Overlapping prefixes therefore resolve to the earlier constant.
    return Stream.of(ComponentName.values()).filter(c -> path.startsWith(c.getPath())).findFirst().orElse(null);
  }

  private String getPayLoadFromByteArray(byte[] requestBuffer, String charEncoding) {
    String payLoad="";
    try {
      // An unknown charset name yields the text Unsupported-Encoding in place of the body.
      payLoad=new String(requestBuffer,charEncoding);
    } catch (UnsupportedEncodingException unex) {
      payLoad="Unsupported-Encoding";
    }
    return payLoad;
  }

  public static String getStackTrace(final Throwable t) {
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    // The printed trace is cut to its first 1000 characters, the same cap used for body excerpts.
    return sw.toString().substring(0, Math.min(1000, sw.toString().length()));
  }

}
