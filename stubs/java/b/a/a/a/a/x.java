/*
 * Stand-in for the unavailable video engine's filter library (obfuscated package b.a.a.a.a): the
 * base image filter, also the pass-through filter (new x()). It is the filter type of every pad,
 * layer and camera call of the engine. The stand-in engine does not render, so a filter only
 * carries its settings.
 */
package b.a.a.a.a;

public class x {

    public x() {
    }
}
