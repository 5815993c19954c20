// Full-screen square at clip coordinates. unproject (inverse of projection * view) turns each
// corner back into the world direction seen through it.
attribute vec3 position;
uniform mat4 unproject;
varying vec3 v_direction;

void main() {
    vec4 near = unproject * vec4(position.xy, -1.0, 1.0);
    vec4 far = unproject * vec4(position.xy, 1.0, 1.0);
    v_direction = normalize(far.xyz / far.w - near.xyz / near.w);
    gl_Position = vec4(position.xy, 0.0, 1.0);
}
