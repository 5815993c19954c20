precision mediump float;

// the drop's coverage (unit 0) in the rainbow's colours (unit 1), premultiplied
uniform sampler2D sampler;
uniform sampler2D rainbow;
varying vec2 v_texcoord;
varying vec2 v_square;

void main() {
    gl_FragColor = texture2D(sampler, v_texcoord).a * texture2D(rainbow, v_square);
}
