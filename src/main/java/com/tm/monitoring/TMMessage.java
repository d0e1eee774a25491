/*
 * A message with a title and text, plus a callback that builds text.
 */
package com.tm.monitoring;

public interface TMMessage {

	String getTitle();

	String getText();

    CallBack getCallBack();
    
    public interface CallBack{
        StringBuilder buildText();
    }
}
