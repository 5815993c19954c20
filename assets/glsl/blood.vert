// As blit.vert; v_square also runs 0..1 across the drop itself for the rainbow.
attribute vec3 position;
uniform mat4 transform;
uniform vec4 clip;
varying vec2 v_texcoord;
varying vec2 v_square;

void main() {
    v_square = position.xy * 0.5 + 0.5;
    v_texcoord = v_square * clip.xy + clip.zw;
    gl_Position = transform * vec4(position, 1.0);
}
