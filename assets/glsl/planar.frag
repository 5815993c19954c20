precision mediump float;

uniform sampler2D sampler;
// shadow colour; its strength is the destination alpha that Planar clears
uniform vec3 color;
varying vec2 v_texcoord;

void main() {
    // See-through texels cast no shadow.
    if (texture2D(sampler, v_texcoord).a < 0.5) discard;
    gl_FragColor = vec4(color, 1.0);
}
