/*
 * Its exact class makes setupViews hide the type list and force short.
 */
package com.rennevo.privara.widget;

public class WidgetConfigurationActivity_21 extends WidgetConfigurationActivity {


}
