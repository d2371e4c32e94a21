/*
 * Stand-in for the platform's localization module: interfaces marked @Localizable get an
 * implementation that returns each method's @DefaultString text with the arguments filled in.
 */
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
