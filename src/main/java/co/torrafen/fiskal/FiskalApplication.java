package co.torrafen.fiskal;

/**
 * The application class that the manifest names.
 */
public class FiskalApplication extends FiskalApplicationBase {
}
