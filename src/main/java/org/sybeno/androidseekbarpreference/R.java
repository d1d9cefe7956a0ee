package org.sybeno.androidseekbarpreference;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int displayDividerValue = 0x7f030071;
        public static final int format = 0x7f0300a1;
        public static final int maxValue = 0x7f0300cf;
        public static final int minValue = 0x7f0300d3;
        public static final int previewfontsizedefault = 0x7f0300fa;
        public static final int stepValue = 0x7f030125;
    }
    public static final class id {
        private id() {}

        public static final int SeekBarPreferenceContent = 0x7f080006;
        public static final int SeekBarPreferencePreview = 0x7f080007;
        public static final int SeekBarPreferenceSeekBar = 0x7f080008;
        public static final int SeekBarPreferenceSummary = 0x7f080009;
        public static final int SeekBarPreferenceTitle = 0x7f08000a;
        public static final int SeekBarPreferenceValue = 0x7f08000b;
        public static final int layout_seekpreview = 0x7f0800d6;
    }
    public static final class layout {
        private layout() {}

        public static final int seekbar_preference = 0x7f0a007f;
    }
    public static final class string {
        private string() {}

        public static final int define_AndroidSeekBarPreference = 0x7f0c0047;
        public static final int library_AndroidSeekBarPreference_author = 0x7f0c0072;
        public static final int library_AndroidSeekBarPreference_authorWebsite = 0x7f0c0073;
        public static final int library_AndroidSeekBarPreference_isOpenSource = 0x7f0c0074;
        public static final int library_AndroidSeekBarPreference_libraryDescription = 0x7f0c0075;
        public static final int library_AndroidSeekBarPreference_libraryName = 0x7f0c0076;
        public static final int library_AndroidSeekBarPreference_libraryVersion = 0x7f0c0077;
        public static final int library_AndroidSeekBarPreference_libraryWebsite = 0x7f0c0078;
        public static final int library_AndroidSeekBarPreference_licenseId = 0x7f0c0079;
        public static final int library_AndroidSeekBarPreference_repositoryLink = 0x7f0c007a;
    }
    public static final class styleable {
        private styleable() {}

        public static final int SeekBarPreference_android_layout = 0x00000000;
        public static final int SeekBarPreference_android_max = 0x00000001;
        public static final int SeekBarPreference_android_defaultValue = 0x00000002;
        public static final int SeekBarPreference_adjustable = 0x00000003;
        public static final int SeekBarPreference_displayDividerValue = 0x00000004;
        public static final int SeekBarPreference_format = 0x00000005;
        public static final int SeekBarPreference_maxValue = 0x00000006;
        public static final int SeekBarPreference_min = 0x00000007;
        public static final int SeekBarPreference_minValue = 0x00000008;
        public static final int SeekBarPreference_previewfontsizedefault = 0x00000009;
        public static final int SeekBarPreference_seekBarIncrement = 0x0000000a;
        public static final int SeekBarPreference_showSeekBarValue = 0x0000000b;
        public static final int SeekBarPreference_stepValue = 0x0000000c;
        public static final int[] SeekBarPreference= {
            0x010100f2, 0x01010136, 0x010101ed, 0x7f030022,
            0x7f030071, 0x7f0300a1, 0x7f0300cf, 0x7f0300d2,
            0x7f0300d3, 0x7f0300fa, 0x7f03010a, 0x7f030116,
            0x7f030125
        };
    }
}
