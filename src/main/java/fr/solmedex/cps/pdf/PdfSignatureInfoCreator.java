/*
 * Builds an easytable Table that lays out a signature stamp: a two-column grid with a
 * handwritten-signature image on the left spanning two rows, and the signer line above the signing
 * date on the right. Its size comes from the stamp dimensions in the signature info, converted to
 * pixels. The signer's names come from the certificate subject DN, parsed into X.520 attributes.
 * createTable is the entry point, and initCell supplies the shared border, height and alignment
 * settings for both text cells.
 */
package fr.solmedex.cps.pdf;

import fr.solmedex.common.X520AttributesHelper;
import fr.solmedex.cps.model.CpsPdfSignatureInfo;
import fr.solmedex.pdf.PdfFonts;
import fr.solmedex.pdf.PdfHelper;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;
import org.vandeseer.easytable.structure.cell.TextCell;

public class PdfSignatureInfoCreator {

    /**
     * The z pattern letter needs a zone, so the date passed in must carry one or formatting
     * throws.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMMM yyyy 'à' HH:mm z", Locale.FRANCE);

    public static final Color DBX_COLOR = new Color(25, 95, 167);
    public static final Color LIGHT_GRAY = new Color(220, 235, 255);
    public static final Color DARK_DBX = new Color(14, 52, 91);

    public static Table createTable(CpsPdfSignatureInfo signatureInfo, PdfSigner.SignInfo signInfo) throws IOException {
        Map<X520AttributesHelper.X520Attribute, String> attributesMap =
            X520AttributesHelper.parse(signInfo.getCertificate().getSubjectDN().getName());
        final CpsPdfSignatureInfo.CartoucheInfo cartoucheInfo = signatureInfo.getCartoucheInfo();
        // A stamp with no unit set is measured in millimetres.
        final CpsPdfSignatureInfo.CartoucheInfo.Unite unit = cartoucheInfo.getUnite() == null ? CpsPdfSignatureInfo.CartoucheInfo.Unite.MM : cartoucheInfo.getUnite();
        float maxWidth = unit.toPx(cartoucheInfo.getWidth());
        float maxHeight = unit.toPx(cartoucheInfo.getHeight());
        // Each text row takes half the stamp height; for example, 40 px gives rows of 20 and a
        // font size of min(16, 6 + 2) = 8, while 120 px gives 20 + 2 = 22, capped at 16.
        float rowHeight = (maxHeight / 2f);
        int fontSize = Math.min(16, (int) (rowHeight / 3) + 2);
        // The first column is the stamp height plus 10 wide, room for a roughly square image, and
        // the second takes what remains; the width must exceed height + 10 to keep it positive.
        final Table.TableBuilder tableBuilder =
            Table.builder()
                .addColumnsOfWidth(maxHeight + 10, maxWidth - maxHeight - 10)
                .fontSize(fontSize)
                .font(PdfFonts.COURIER)
                .backgroundColor(LIGHT_GRAY);

        byte[] handwrittenSignature = cartoucheInfo.getHandwrittenSignature();
        // With no signature supplied, a bundled classpath image is used.
        if (handwrittenSignature == null) {
            try (InputStream defaultSignature = PdfSignatureInfoCreator.class.getClassLoader().getResourceAsStream("devbox-sante-96x96.png")) {
                handwrittenSignature = defaultSignature.readAllBytes();
            }
        }
        // The image spans both rows and has no right border, so it joins the text cells, whose
        // left borders are zero.
        ImageCell signCell = ImageCell.builder()
            .colSpan(1)
            .rowSpan(2)
            .borderWidthTop(1f)
            .borderWidthLeft(1f)
            .borderWidthRight(0f)
            .borderWidthBottom(1f)
            .borderColor(DARK_DBX)
            .backgroundColor(LIGHT_GRAY)
            .minHeight(maxHeight)
            .maxHeight(maxHeight)
            .verticalAlignment(VerticalAlignment.MIDDLE)
            .image(
                PdfHelper.createImage(
                    handwrittenSignature,
                    "signature manuscrite"

                )
            )
            .build();
        // The surname is upper-cased directly, so the subject DN must contain one; a missing title
        // or given name is printed as "null" by String.format.
        TextCell signerCell = initCell(1, rowHeight, 1, 0, 0, 1)
            .horizontalAlignment(HorizontalAlignment.LEFT)
            .textColor(DBX_COLOR)
            .text(String.format("Signature numérique de : %s %s %s (%s)",
                attributesMap.get(X520AttributesHelper.X520Attribute.TITLE),
                attributesMap.get(X520AttributesHelper.X520Attribute.SURNAME).toUpperCase(),
                attributesMap.get(X520AttributesHelper.X520Attribute.GIVEN_NAME),
                attributesMap.get(X520AttributesHelper.X520Attribute.COMMON_NAME)))
            .build();
        final TextCell dateCell = initCell(1, rowHeight, 0, 1, 0, 1)
            .textColor(DBX_COLOR)
            .horizontalAlignment(HorizontalAlignment.LEFT)
            .text(String.format("Le : %s", formatter.format(signInfo.getDate())))
            .build();
        // The second row holds only the date cell, because the image's row span already fills its
        // first column.
        tableBuilder.addRow(Row.builder().add(signCell).add(signerCell).build())
            .addRow(Row.builder().add(dateCell).build());

        return tableBuilder.build();
    }

    /**
     * Border widths are taken in the order top, bottom, left, right.
     */
    private static TextCell.TextCellBuilder<?, ?> initCell(int colSpan, float minHeight, int topBorder, int bottomBorder, int leftBorder, int rightBorder) {
        return TextCell.builder()
            .colSpan(colSpan)
            .borderWidthTop(topBorder)
            .borderWidthLeft(leftBorder)
            .borderWidthRight(rightBorder)
            .borderWidthBottom(bottomBorder)
            .borderColor(Color.black)
            .minHeight(minHeight)
            .verticalAlignment(VerticalAlignment.MIDDLE);
    }
}
