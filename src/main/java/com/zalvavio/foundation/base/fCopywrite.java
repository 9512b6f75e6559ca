package com.zalvavio.foundation.base;

/**
 * System wide Copywrite strings
 *
 */
public class fCopywrite {
    /**
     * The value starts with two spaces, so any caller that prints it gets that padding.
     */
    public static final String fCopywrite = "  Copyright (c) Acme Widgets Ltd. All rights reserved";
    public static final String fCopywrite1 = "Copyright \ufffd Northwind Labs Ltd.";
    public static final String fCopywrite2 = "All rights reserved";

    /**
     * Prefix for every image path below; each path is joined once at class initialization and
     * keeps the prefix this field held then.
     */
    private static String imagesPath = "com/zalvavio/foundation/images/";

    public static final String fCorporateLogo = imagesPath + "logo.png";
    /**
     * This, fCorporateWindowIconSmall and fCorporateWindowIcon16 all give the same icon16.png
     * path.
     */
    public static final String fCorporateSimpleLogo = imagesPath + "icon16.png";
    public static final String fCorporateWindowIconSmall = imagesPath + "icon16.png";
    public static final String fCorporateWindowIconMedium = imagesPath + "icon20.png";
    /**
     * Gives the same path as fCorporateWindowIcon32.
     */
    public static final String fCorporateWindowIcon = imagesPath + "icon32.png";
    public static final String fCorporateImage = imagesPath + "technologiesworking.jpg"; 
    public static final String fCorporateWindowIcon16 = imagesPath + "icon16.png";
    public static final String fCorporateWindowIcon20 = imagesPath + "icon20.png";
    public static final String fCorporateWindowIcon24 = imagesPath + "icon24.png";
    public static final String fCorporateWindowIcon32 = imagesPath + "icon32.png";
    public static final String fCorporateWindowIcon48 = imagesPath + "icon48.png";
    public static final String fCorporateWindowIcon64 = imagesPath + "icon64.png";
    public static final String fCorporateWindowIcon128 = imagesPath + "icon128.png";
    public static final String fCorporateWindowIcon256 = imagesPath + "icon256.png";
    public static final String fCorporateWindowIcon512 = imagesPath + "icon512.png";
    public static final String fCorporateIconOSX = imagesPath + "icon.icns";
    public static final String fCorporateLogoViewier = imagesPath + "vlogo.png";



}
