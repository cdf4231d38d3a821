package app.crop.resources;

/**
 * This class contains all {@code menu} ids that are inside
 * the library module.
 */
public final class MenuIds {

    /**
     * Compile-time constant; callers hold a copy until they are recompiled.
     */
    public static final int crop_image_menu = 2131492864;


}
