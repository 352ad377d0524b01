// Flat colour: positions through the matrix in slot 0, every fragment the colour "col".
attribute vec2 aPosition;
uniform mat4 uMatrix;

void main() {
    gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);
}
//#fragment
precision mediump float;
uniform vec4 col;

void main() {
    gl_FragColor = col;
}
