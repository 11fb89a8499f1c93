/*
 * Its exact class makes setupViews offer two large types, defaulting to many.
 */
package com.rennevo.privara.widget;

public class WidgetConfigurationActivity_41 extends WidgetConfigurationActivity {
	
	
}
