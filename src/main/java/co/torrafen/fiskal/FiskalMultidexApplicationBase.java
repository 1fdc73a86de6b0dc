/*
 * An abstract base that extends MultiDexApplication and adds no members.
 */
package co.torrafen.fiskal;

import androidx.multidex.MultiDexApplication;

abstract public class FiskalMultidexApplicationBase extends MultiDexApplication {
}
