/*
 * Stand-in for the unavailable video engine's filter library: one pass (horizontal or vertical)
 * of a Gaussian blur. The stand-in engine compiles and draws nothing, so its settings go unused.
 */
package opengl.gpu.image.filter.core;

public class BlurFilter extends b.a.a.a.a.x {

    public BlurFilter(boolean horizontal) {
    }

    public void setBlurSize(float size) {
    }

    /** GLSL source of the pass: a 5-sample Gaussian along one axis (texelStep). */
    public String getFragmentShader() {
        return "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform vec2 texelStep;\n"
                + "void main() {\n"
                + "  vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.2270270270;\n"
                + "  sum += texture2D(inputImageTexture, textureCoordinate + texelStep * 1.3846153846) * 0.3162162162;\n"
                + "  sum += texture2D(inputImageTexture, textureCoordinate - texelStep * 1.3846153846) * 0.3162162162;\n"
                + "  sum += texture2D(inputImageTexture, textureCoordinate + texelStep * 3.2307692308) * 0.0702702703;\n"
                + "  sum += texture2D(inputImageTexture, textureCoordinate - texelStep * 3.2307692308) * 0.0702702703;\n"
                + "  gl_FragColor = sum;\n"
                + "}\n";
    }

    /** Binds the pass to a compiled program. */
    public void init(int program) {
    }

    public void onOutputSizeChanged(int width, int height) {
    }

    public void onDestroy() {
    }
}
