/*
 * Fills the layout for the M5 descriptor, where window settings are attributes of rootContent and
 * the root content file is that element's own text.
 */
package com.adobe.air.validator;

/**
 * Validator of the 1.0.M5 application descriptor layout.
 */
public class M5ApplicationDescriptorValidator extends ApplicationDescriptorValidator
{
    /**
     * Describes the layout.
     */
    public M5ApplicationDescriptorValidator()
    {
        // The window prefix ends in .@ so endDocument reads application.rootContent.@transparent;
        // this layout has no minSize or maxSize, so the size check never fires.
        super("application.rootContent.@", "application.rootContent");
        String a = "application";
        String r = a + ".rootContent";
        String f = a + ".fileTypes.fileType";
        // The root is put directly because add always joins a parent and a dot.
        m_kinds.put(a, NONE);
        add(a, "@appId!", ID);
        add(a, "@version! name title description copyright rootContent! installFolder programMenuFolder", TEXT);
        add(a, "icon handleUpdates fileTypes", NONE);
        add(r, "@systemChrome", CHROME);
        add(r, "@transparent @visible", BOOL);
        add(r, "@width @height", INT);
        add(a + ".icon", IMAGES, TEXT);
        add(a + ".fileTypes", "fileType", NONE);
        add(f, "name extension description contentType", TEXT);
        add(f, "icon", NONE);
        add(f + ".icon", IMAGES, TEXT);
    }
}
