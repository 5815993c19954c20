// Clouds and FX: textured, unlit.
attribute vec3 position;
attribute vec2 texcoord;
uniform mat4 projection;
uniform mat4 view;
uniform mat4 world;
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord;
    gl_Position = projection * view * world * vec4(position, 1.0);
}
