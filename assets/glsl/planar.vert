// The scene flattened onto the ground: transform is projection * view * shadow * world.
attribute vec3 position;
attribute vec2 texcoord;
uniform mat4 transform;
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord;
    gl_Position = transform * vec4(position, 1.0);
}
