precision mediump float;

varying vec3 v_direction;

void main() {
    // z is up: 0 at the horizon, 1 straight up.
    float h = normalize(v_direction).z;
    vec3 horizon = vec3(0.80, 0.92, 0.98);
    vec3 zenith = vec3(0.20, 0.52, 0.86);
    vec3 ground = vec3(0.60, 0.72, 0.78);
    vec3 c = h >= 0.0 ? mix(horizon, zenith, sqrt(h)) : mix(horizon, ground, min(-4.0 * h, 1.0));
    gl_FragColor = vec4(c, 1.0);
}
