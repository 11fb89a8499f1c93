package ru.privara.gmgraphics;

public final class R {

	/** Вспомогательный конструктор */
	private R() {}

	public static final class attr {

		/** Вспомогательный конструктор */
		private attr() {}

		// Константы для стилизации
		public static final int alphaRect = 0x7f04002b;
		public static final int colorLine = 0x7f0400b2;
		public static final int colorRect = 0x7f0400bd;
		public static final int isShowSign = 0x7f040179;
		public static final int isShowText = 0x7f04017a;
		public static final int maxValueSignTextSize = 0x7f040212;
		public static final int maxValueTextSize = 0x7f040213;
		public static final int minValueSignTextSize = 0x7f040217;
		public static final int minValueTextSize = 0x7f040218;
		public static final int paddingText = 0x7f04022a;
		public static final int showMode = 0x7f040261;
		public static final int textColor = 0x7f0402c4;
		public static final int widthLine = 0x7f0402fc;
		public static final int indicatorPaddingText = 0x7f040171;
		public static final int indicatorShowMode = 0x7f040172;
		public static final int indicatorTextColor = 0x7f040173;
		public static final int indicatorTextSize = 0x7f040174;
		public static final int smallTextColor = 0x7f04026c;
		public static final int smallTextSize = 0x7f04026d;
		public static final int firstLineTextColor = 0x7f04013b;
		public static final int firstLineTextSize = 0x7f04013c;
		public static final int holidayColor = 0x7f04015e;
		public static final int hourTextColor = 0x7f040161;
		public static final int hourTextSize = 0x7f040162;
		public static final int minutePadding = 0x7f04021a;
		public static final int minuteTextColor = 0x7f04021b;
		public static final int minuteTextSize = 0x7f04021c;
		public static final int paddingBetweenFirstSecondLine = 0x7f040226;
		public static final int secondLineTextColor = 0x7f040255;
		public static final int secondLineTextSize = 0x7f040256;
		public static final int timeCenterOffset = 0x7f0402d7;
		public static final int timeShowMode = 0x7f0402d8;
		public static final int dashLineColor = 0x7f0400e9;
		public static final int dashSolidSize = 0x7f0400ea;
		public static final int dashSpaceSize = 0x7f0400eb;
		public static final int lineWidth = 0x7f0401e7;
		public static final int signTextSize = 0x7f040267;
		public static final int solidLineColor = 0x7f040270;
		public static final int textPaddingDay = 0x7f0402ca;
		public static final int textPaddingNight = 0x7f0402cb;
		public static final int textUnitPaddingTop = 0x7f0402cd;
		public static final int unitTextColor = 0x7f0402f2;
		public static final int unitTextSize = 0x7f0402f3;
		public static final int valueTextColor = 0x7f0402f8;
		public static final int valueTextSize = 0x7f0402f9;
		public static final int countItem = 0x7f0400e1;
		public static final int itemPaddingBottom = 0x7f040184;
		public static final int itemPaddingLeft = 0x7f040185;
		public static final int itemPaddingRight = 0x7f040186;
		public static final int itemPaddingTop = 0x7f040187;
		public static final int minWidth = 0x7f040219;
		public static final int precipitationAreaColor = 0x7f040238;
		public static final int precipitationTextColor = 0x7f040239;
		public static final int precipitationTextPadding = 0x7f04023a;
		public static final int precipitationTextSize = 0x7f04023b;
		public static final int precipitationZeroTextColor = 0x7f04023c;
		public static final int geomagneticTextColor = 0x7f04014c;
		public static final int geomagneticTextSize = 0x7f04014d;

	}

	public static final class id {

		/** Вспомогательный конструктор */
		private id() {}

		// Идентификаторы элементов
		public static final int hourly = 0x7f0900a3;
		public static final int hourly_single_line = 0x7f0900a4;
		public static final int daily = 0x7f090072;
		public static final int daily_single_line = 0x7f090073;
		public static final int PressureMode = 0x7f090009;
		public static final int SpeedWind = 0x7f09000c;
		public static final int TemperatureMode = 0x7f09000f;
		public static final int Humidity = 0x7f090005;

	}

	public static final class string {

		/** Вспомогательный конструктор */
		private string() {}

		// Строковые ресурсы
		public static final int font_direcoty = 0x7f0f00b4;
		public static final int font_roboto_light = 0x7f0f00b5;
		public static final int font_roboto_thin = 0x7f0f00b6;

	}

	public static final class array {

		/** Вспомогательный конструктор */
		private array() {}

		// Массивы строк
		public static final int GMGrafics_day_of_week_short = 0x7f030000;
		public static final int GMGrafics_months = 0x7f030001;
		public static final int GMGrafics_months_R = 0x7f030002;

	}

	public static final class styleable {

		/** Вспомогательный конструктор */
		private styleable() {}

		// Стилизуемые компоненты
		public static final int[] GMHistogram = new int[] {0x7f04002b, 0x7f0400b2, 0x7f0400bd, 0x7f040179,
				0x7f04017a, 0x7f040212, 0x7f040213, 0x7f040217, 0x7f040218, 0x7f04022a,
				0x7f040261, 0x7f0402c4, 0x7f0402fc};
		public static final int[] GMIndicatorList = new int[] {0x7f040171, 0x7f040172, 0x7f040173,
				0x7f040174,	0x7f04026c, 0x7f04026d};
		public static final int[] GMTimeIndicator = new int[] {0x7f04013b, 0x7f04013c, 0x7f04015e,
				0x7f040161,	0x7f040162, 0x7f04021a, 0x7f04021b, 0x7f04021c,
				0x7f040226, 0x7f040255,	0x7f040256, 0x7f0402d7, 0x7f0402d8};
		public static final int[] GMSunProgress = new int[] {0x7f0400e9, 0x7f0400ea, 0x7f0400eb,
				0x7f0401e7, 0x7f040267, 0x7f040270,	0x7f0402ca, 0x7f0402cb, 0x7f0402cd, 0x7f0402f2,
				0x7f0402f3, 0x7f0402f8, 0x7f0402f9};
		public static final int[] GMListView = new int[] {0x7f0400e1, 0x7f040184, 0x7f040185,
				0x7f040186,	0x7f040187, 0x7f040219};
		public static final int[] GMPrecipitation = new int[] {0x7f040238, 0x7f040239, 0x7f04023a,
				0x7f04023b, 0x7f04023c};
		public static final int[] GMGeomagnetic = new int[] {0x7f04014c, 0x7f04014d};

		// Константы для стилизации
		public static final int GMHistogram_alphaRect = 0;
		public static final int GMHistogram_colorLine = 1;
		public static final int GMHistogram_colorRect = 2;
		public static final int GMHistogram_isShowSign = 3;
		public static final int GMHistogram_isShowText = 4;
		public static final int GMHistogram_maxValueSignTextSize = 5;
		public static final int GMHistogram_maxValueTextSize = 6;
		public static final int GMHistogram_minValueSignTextSize = 7;
		public static final int GMHistogram_minValueTextSize = 8;
		public static final int GMHistogram_paddingText = 9;
		public static final int GMHistogram_showMode = 10;
		public static final int GMHistogram_textColor = 11;
		public static final int GMHistogram_widthLine = 12;
		public static final int GMIndicatorList_indicatorPaddingText = 0;
		public static final int GMIndicatorList_indicatorShowMode = 1;
		public static final int GMIndicatorList_indicatorTextColor = 2;
		public static final int GMIndicatorList_indicatorTextSize = 3;
		public static final int GMIndicatorList_smallTextColor = 4;
		public static final int GMIndicatorList_smallTextSize = 5;
		public static final int GMTimeIndicator_firstLineTextColor = 0;
		public static final int GMTimeIndicator_firstLineTextSize = 1;
		public static final int GMTimeIndicator_holidayColor = 2;
		public static final int GMTimeIndicator_hourTextColor = 3;
		public static final int GMTimeIndicator_hourTextSize = 4;
		public static final int GMTimeIndicator_minutePadding = 5;
		public static final int GMTimeIndicator_minuteTextColor = 6;
		public static final int GMTimeIndicator_minuteTextSize = 7;
		public static final int GMTimeIndicator_paddingBetweenFirstSecondLine = 8;
		public static final int GMTimeIndicator_secondLineTextColor = 9;
		public static final int GMTimeIndicator_secondLineTextSize = 10;
		public static final int GMTimeIndicator_timeCenterOffset = 11;
		public static final int GMTimeIndicator_timeShowMode = 12;
		public static final int GMSunProgress_dashLineColor = 0;
		public static final int GMSunProgress_dashSolidSize = 1;
		public static final int GMSunProgress_dashSpaceSize = 2;
		public static final int GMSunProgress_lineWidth = 3;
		public static final int GMSunProgress_signTextSize = 4;
		public static final int GMSunProgress_solidLineColor = 5;
		public static final int GMSunProgress_textPaddingDay = 6;
		public static final int GMSunProgress_textPaddingNight = 7;
		public static final int GMSunProgress_textUnitPaddingTop = 8;
		public static final int GMSunProgress_unitTextColor = 9;
		public static final int GMSunProgress_unitTextSize = 10;
		public static final int GMSunProgress_valueTextColor = 11;
		public static final int GMSunProgress_valueTextSize = 12;
		public static final int GMListView_countItem = 0;
		public static final int GMListView_itemPaddingBottom = 1;
		public static final int GMListView_itemPaddingLeft = 2;
		public static final int GMListView_itemPaddingRight = 3;
		public static final int GMListView_itemPaddingTop = 4;
		public static final int GMListView_minWidth = 5;
		public static final int GMPrecipitation_precipitationAreaColor = 0;
		public static final int GMPrecipitation_precipitationTextColor = 1;
		public static final int GMPrecipitation_precipitationTextPadding = 2;
		public static final int GMPrecipitation_precipitationTextSize = 3;
		public static final int GMPrecipitation_precipitationZeroTextColor = 4;
		public static final int GMGeomagnetic_geomagneticTextColor = 0;
		public static final int GMGeomagnetic_geomagneticTextSize = 1;

	}

	public static final class drawable {

		/** Вспомогательный конструктор */
		private drawable() {}

		// Изображения
		public static final int sun_icon_day = 0x7f080149;
		public static final int sun_icon_night = 0x7f08014a;

	}

}
