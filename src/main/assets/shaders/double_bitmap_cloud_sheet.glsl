// Overcast sheet: two scrolling copies of the cloud texture (uv offsets uLayer0, uLayer1). The
// texture's red channel is cloud density: background colour where there is none, background +
// data colour where it is full. COVER: the vertex colour (the cover gradient, premultiplied) also
// covers the sheet, so the lower bands turn to solid cloud.
attribute vec3 aPosition;
attribute vec2 aUv0;
attribute vec2 aUv1;
attribute vec4 aColor;
uniform mat4 uMVMatrix;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vColor;

void main() {
    vUv0 = aUv0 + uLayer0.xy;
    vUv1 = aUv1 + uLayer1.xy;
    vColor = aColor;
    gl_Position = uMVMatrix * vec4(aPosition, 1.0);
}
//#fragment
precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uData;
uniform vec4 uBackground;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vColor;

void main() {
    float density = texture2D(uTexture, vUv0).r * texture2D(uTexture, vUv1).r;
    vec4 c = uBackground + uData * density;
    c.rgb *= c.a;
#ifdef COVER
    c = vColor + c * (1.0 - vColor.a);
#endif
    gl_FragColor = c;
}
