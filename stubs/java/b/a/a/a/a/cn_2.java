/*
 * Stand-in for the unavailable video engine's filter library (obfuscated package b.a.a.a.a): the
 * beauty (skin smoothing) filter; a(float) sets its strength. The stand-in engine does not render,
 * so the strength goes unused.
 */
package b.a.a.a.a;

public class cn_2 extends x {

    public cn_2() {
    }

    public void a(float level) {
    }
}
