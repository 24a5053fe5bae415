/*
 * Declares an activity that adds nothing to EntryActivity and inherits all its behaviour.
 */
package net.jalrotia.app.wxapi;

public class WXPayEntryActivity extends EntryActivity {}
