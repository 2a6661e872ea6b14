/*
 * Fills the layout for the M6 and 1.0 descriptor, where window settings are child elements of
 * initialWindow and the root content is its content element.
 */
package com.adobe.air.validator;

/**
 * Validator of the 1.0.M6 and 1.0 application descriptor layout.
 */
public class M6ApplicationDescriptorValidator extends ApplicationDescriptorValidator
{
    /**
     * Describes the layout.
     */
    public M6ApplicationDescriptorValidator()
    {
        // With this prefix endDocument reads application.initialWindow.transparent, systemChrome,
        // minSize and maxSize.
        super("application.initialWindow.", "application.initialWindow.content");
        String a = "application";
        String w = a + ".initialWindow";
        String f = a + ".fileTypes.fileType";
        m_kinds.put(a, NONE);
        add(a, "id!", ID);
        add(a, "version! filename! name description copyright installFolder programMenuFolder", TEXT);
        add(a, "initialWindow! icon fileTypes", NONE);
        add(a, "customUpdateUI allowBrowserInvocation", BOOL);
        add(w, "content! title", TEXT);
        add(w, "systemChrome", CHROME);
        add(w, "transparent visible minimizable maximizable resizable", BOOL);
        add(w, "width height x y", INT);
        // Values such as "320 240", which endDocument splits into width and height.
        add(w, "minSize maxSize", SIZE);
        add(a + ".icon", IMAGES, TEXT);
        add(a + ".fileTypes", "fileType", NONE);
        add(f, "name extension description contentType", TEXT);
        add(f, "icon", NONE);
        add(f + ".icon", IMAGES, TEXT);
    }
}
