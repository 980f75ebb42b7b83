/*
 * Applies a power curve per colour channel and darkens pixels the further they are from the image
 * centre. The base class builds the program from the two shaders. onInit looks up the two
 * uniforms, onInitialized sends the stored values, and each setter updates its field and queues
 * the uniform. Values set before initialisation are therefore kept and applied later.
 */
package cn.beltevo.gpuimageplus.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GammaVignetteFilter extends GPUImageFilter {

    public GammaVignetteFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                GAMMA_VIGNETTE_BLUR_FRAGMENT_SHADER);
    }

    /**
     * Raises rgb to the power gamma, then multiplies by 1 - maskprogress * smoothstep(0.32, 0.9,
     * distance from centre). Example: a corner lies about 0.707 from the centre, where smoothstep
     * gives about 0.74. With maskprogress 1 the corner keeps about 26% of its brightness, while
     * the centre keeps all of it.
     */
    public static final String GAMMA_VIGNETTE_BLUR_FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " uniform lowp float gamma;\n" +
                    " uniform lowp float maskprogress;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "     lowp vec4 gammaColor= vec4(pow(textureColor.rgb, vec3(gamma)), textureColor.w);\n" +
                    "     lowp float vignetteEnd = 1.1 - 0.05 * maskprogress;\n" +
                    "     lowp float layerLight= 1.0 - maskprogress * smoothstep(0.32,0.9,distance(vec2(0.5,0.5),textureCoordinate));\n" +
                    "     gl_FragColor = vec4(gammaColor.rgb * layerLight ,gammaColor.a);}";

    private float gamma = 1.0f;
    private int gammaLocation;
    private float maskProgress = 0.0f;
    private int maskProgressLocation;

    @Override
    public void onInit() {
        super.onInit();
        gammaLocation = GLES20.glGetUniformLocation(getProgram(), "gamma");
        maskProgressLocation = GLES20.glGetUniformLocation(getProgram(), "maskprogress");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Uniform locations exist only after onInit, so the stored values are sent again here.
        setGamma(gamma);
        setMaskProgress(maskProgress);
    }

    public void setMaskProgress(float maskProgress) {
        this.maskProgress = maskProgress;
        setFloat(maskProgressLocation, this.maskProgress);

    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
        setFloat(gammaLocation, this.gamma);
    }

}
