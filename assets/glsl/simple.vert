// The scene, textured and lit per pixel.
attribute vec3 position;
attribute vec3 normal;
attribute vec2 texcoord;
uniform mat4 projection;
uniform mat4 view;
uniform mat4 world;
varying vec3 v_normal;
varying vec2 v_texcoord;

void main() {
    // world holds rotation and uniform scale, so the normal turns with it as a direction.
    v_normal = (world * vec4(normal, 0.0)).xyz;
    v_texcoord = texcoord;
    gl_Position = projection * view * world * vec4(position, 1.0);
}
