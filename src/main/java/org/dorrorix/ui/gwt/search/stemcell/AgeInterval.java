package org.dorrorix.ui.gwt.search.stemcell;

/**
 * The age intervals (in years, bounds included) a search can ask of a diagnosis; the parameter
 * value is what the diagnosis holds as its age restriction and what the query string carries.
 */
public enum AgeInterval {
    NONE("Any age", "", 0, 0),
    CHILD("0 to 17", "0-17", 0, 17),
    ADULT("18 to 39", "18-39", 18, 39),
    MIDDLE_AGED("40 to 59", "40-59", 40, 59),
    SENIOR("60 and over", "60-150", 60, 150);

    private final String displayLabel;
    private final String paramValue;
    private final int minAge;
    private final int maxAge;

    AgeInterval(String displayLabel, String paramValue, int minAge, int maxAge) {
        this.displayLabel = displayLabel;
        this.paramValue = paramValue;
        this.minAge = minAge;
        this.maxAge = maxAge;
    }

    /** The interval of the parameter value, NONE for an unknown or missing one. */
    public static AgeInterval getAgeInterval(String paramValue) {
        for (AgeInterval interval : values()) {
            if (interval.paramValue.equals(paramValue)) {
                return interval;
            }
        }
        return NONE;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getParamValue() {
        return paramValue;
    }

    public boolean hasValue() {
        return this != NONE;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }
}
