package com.raltatia.datacollection.measurements;

/**
 * The kinds of reports the SDK sends and the suffixes of start and end columns.
 */
public final class MeasurementType {

    /**
     * The report a stored source belongs to; it decides the data API path.
     */
    public enum ReportType {
        DAILY,
        CORE,
        CORE_SESSION,
        CORE_X_REPORT,
        CORE_X_WIFISCAN,
        CORE_X_SPEED,
        CORE_X_NETFLIX_MEDIA_PLAYER_VIDEOTEST,
        CORE_X_YOUTUBE_MEDIA_PLAYER_VIDEOTEST,
        CORE_X_RALTATIA_MEDIA_PLAYER_VIDEOTEST,
        CORE_X_FACEBOOK_MEDIA_PLAYER_VIDEOTEST,
        CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
        CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST
    }

    /**
     * Appended to a column name when a row holds the values at the start and at the end of a
     * measurement.
     */
    public enum ColumnSuffix {
        START("_START"),
        END("_END");

        public final String suffix;

        ColumnSuffix(String suffix) {
            this.suffix = suffix;
        }
    }
}
