/*
 * A log entry of a component: its key, service path, type (start, access or exception), status and
 * error codes, environment and free metadata. toBuilder lets an entry be copied with some fields
 * changed.
 */
package fr.solmedex.common.lm.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.util.Map;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@Getter
@Setter
public class Log extends Identifiable {

	private String key;
	private String servicePath;
	private Component.ComponentName componentName;
	private LogType type;
	private String version;
	private String message;
	private Integer statusCode;
	private ErrorCodes errorCode;
	private String mac;
	private String exception;
	private String os;
	private String client;
	private Environment env;
	private Map<String, String> metadata;

	public enum LogType {
		START,
		ACCESS,
		EXCEPTION
	}
}
