/*
 * Adds nothing to PrivaraWidget; all its callbacks are inherited unchanged.
 */
package com.rennevo.privara.widget;

public class PrivaraWidgetLarge extends PrivaraWidget
{
}
