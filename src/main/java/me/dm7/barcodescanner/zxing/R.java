package me.dm7.barcodescanner.zxing;

public final class R {

    private R() {}

    public static final class attr {
        private attr() {}

        public static final int borderAlpha = 0x7f030041;
        public static final int borderColor = 0x7f030042;
        public static final int borderLength = 0x7f030043;
        public static final int borderWidth = 0x7f030044;
        public static final int cornerRadius = 0x7f030098;
        public static final int finderOffset = 0x7f0300c0;
        public static final int laserColor = 0x7f0300eb;
        public static final int laserEnabled = 0x7f0300ec;
        public static final int maskColor = 0x7f030139;
        public static final int roundedCorner = 0x7f030161;
        public static final int shouldScaleToFill = 0x7f03016b;
        public static final int squaredFinder = 0x7f030176;
    }

    public static final class color {
        private color() {}

        public static final int viewfinder_border = 0x7f0500d1;
        public static final int viewfinder_laser = 0x7f0500d2;
        public static final int viewfinder_mask = 0x7f0500d3;
    }

    public static final class integer {
        private integer() {}

        public static final int viewfinder_border_length = 0x7f09000e;
        public static final int viewfinder_border_width = 0x7f09000f;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] BarcodeScannerView = {
                0x7f030041, 0x7f030042, 0x7f030043, 0x7f030044,
                0x7f030098, 0x7f0300c0, 0x7f0300eb, 0x7f0300ec,
                0x7f030139, 0x7f030161, 0x7f03016b, 0x7f030176
        };

        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
    }
}
