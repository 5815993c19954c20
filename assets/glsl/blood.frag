precision mediump float;

// the drop (unit 0) tinted by the rainbow (unit 1), both premultiplied
uniform sampler2D sampler;
uniform sampler2D rainbow;
varying vec2 v_texcoord;
varying vec2 v_square;

void main() {
    gl_FragColor = texture2D(sampler, v_texcoord) * texture2D(rainbow, v_square);
}
