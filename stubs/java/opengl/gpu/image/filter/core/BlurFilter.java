/*
 * Stand-in for the unavailable video engine's filter library: one pass (horizontal or vertical)
 * of a Gaussian blur. It keeps its settings; the stand-in engine compiles and draws nothing.
 */
package opengl.gpu.image.filter.core;

public class BlurFilter extends b.a.a.a.a.x {

    private final boolean horizontal;
    private float blurSize = 1.0f;
    private int program;
    private int outputWidth;
    private int outputHeight;

    public BlurFilter(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setBlurSize(float size) {
        blurSize = size;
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
        this.program = program;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void onDestroy() {
        program = 0;
    }
}
