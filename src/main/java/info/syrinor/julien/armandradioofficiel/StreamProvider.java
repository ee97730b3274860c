/*
 * Fixed set of two stream providers; ordinals follow declaration order.
 */
package info.syrinor.julien.armandradioofficiel;

public enum StreamProvider {
    RADIOKING,
    RADIONOMY
}
