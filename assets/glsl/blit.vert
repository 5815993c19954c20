// Widget quad: the square's -1..1 position is placed by transform (projection * view) and, as
// 0..1, mapped into the clip rectangle packed as (width, height, x, y) for the texture.
attribute vec3 position;
uniform mat4 transform;
uniform vec4 clip;
varying vec2 v_texcoord;

void main() {
    v_texcoord = (position.xy * 0.5 + 0.5) * clip.xy + clip.zw;
    gl_Position = transform * vec4(position, 1.0);
}
