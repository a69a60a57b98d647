/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.ml.scan;

/**
 * What a scan asks for: whether the default screen shows its guide. The plug-in only ever asks
 * for all code types (8191), so every format that ZXing reads is decoded.
 */
public class HmsScanAnalyzerOptions {
    public final boolean showGuide;

    private HmsScanAnalyzerOptions(boolean showGuide) {
        this.showGuide = showGuide;
    }

    public static class Creator {
        private boolean showGuide;

        public Creator setShowGuide(boolean showGuide) {
            this.showGuide = showGuide;
            return this;
        }

        public Creator setHmsScanTypes(int... types) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(showGuide);
        }
    }
}
