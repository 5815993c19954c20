precision mediump float;

// shadow colour, alpha its strength
uniform vec4 color;

void main() {
    gl_FragColor = color;
}
