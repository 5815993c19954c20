precision mediump float;

uniform sampler2D sampler;
// the directions in which the two lights travel (unit length): key and fill
uniform vec3 light0;
uniform vec3 light1;
varying vec3 v_normal;
varying vec2 v_texcoord;

void main() {
    vec4 c = texture2D(sampler, v_texcoord);
    // A mesh without normals is lit fully.
    float light = 1.0;
    if (dot(v_normal, v_normal) > 0.0) {
        vec3 n = normalize(v_normal);
        light = 0.4 + 0.45 * max(dot(n, -light0), 0.0) + 0.2 * max(dot(n, -light1), 0.0);
    }
    gl_FragColor = vec4(c.rgb * light, 1.0);
}
