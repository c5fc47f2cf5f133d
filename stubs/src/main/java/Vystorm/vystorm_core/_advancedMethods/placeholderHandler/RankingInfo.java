/* Stand-in for Vystorm Core's _advancedMethods.placeholderHandler.RankingInfo (API type). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** A ranking's label and description refs and how its values are shown. */
public final class RankingInfo {
    /** How a ranking value is shown. */
    public enum Format { NUMBER, DISTANCE_BLOCKS }

    private final String labelRef;
    private final String descriptionRef;
    private final Format format;

    private RankingInfo(String labelRef, String descriptionRef, Format format) {
        this.labelRef = labelRef;
        this.descriptionRef = descriptionRef;
        this.format = format;
    }

    public static RankingInfo of(String labelRef, String descriptionRef) {
        return new RankingInfo(labelRef, descriptionRef, Format.NUMBER);
    }

    public RankingInfo format(Format format) {
        return new RankingInfo(labelRef, descriptionRef, format == null ? Format.NUMBER : format);
    }

    public String labelRef() { return labelRef; }

    public String descriptionRef() { return descriptionRef; }

    /** The value as shown: whole numbers without decimals, distances as blocks. */
    public String show(double value) {
        String number = value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
        return format == Format.DISTANCE_BLOCKS ? number + (number.equals("1") ? " block" : " blocks") : number;
    }
}
