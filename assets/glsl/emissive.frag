precision mediump float;

// premultiplied alpha
uniform sampler2D sampler;
// tint: rgb replaces the texture's colour by the amount in a (unset it is 0: no tint)
uniform vec4 color;
varying vec2 v_texcoord;

void main() {
    vec4 c = texture2D(sampler, v_texcoord);
    gl_FragColor = vec4(mix(c.rgb, color.rgb * c.a, color.a), c.a);
}
