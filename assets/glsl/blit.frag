precision mediump float;

// premultiplied alpha, blended with (ONE, ONE_MINUS_SRC_ALPHA)
uniform sampler2D sampler;
varying vec2 v_texcoord;

void main() {
    gl_FragColor = texture2D(sampler, v_texcoord);
}
