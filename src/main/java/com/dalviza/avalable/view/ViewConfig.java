/*
 * Constants for three font weight names and three Roboto font asset paths, which interface fields
 * make implicitly public, static and final.
 */
package com.dalviza.avalable.view;

public interface ViewConfig {
    final String BOLD = "bold";
    final String THIN = "thin";
    final String NORMAL = "normal";
    final String FONT_THIN = "fonts/RobotoThin.ttf";
    final String FONT_BOLD = "fonts/RobotoBold.ttf";
    final String FONT_NORMAL = "fonts/RobotoRegular.ttf";


}
