// Sprite batch: positions are in screen pixels, projected by the matrix in slot 0. A fragment is
// texel * colour + secondary colour, so colour transforms (multipliers, offsets) apply per corner
// and tiles (colour 0, secondary = their colour) come out solid whatever texture is bound.
// PMA: the texture holds premultiplied alpha, so the result is premultiplied too.
// WITH_DISCARD: fully transparent fragments are dropped (used when drawing stencil masks).
attribute vec2 aPosition;
attribute vec2 aUv;
attribute vec4 aColor;
attribute vec4 aSecondaryColor;
uniform mat4 uProjection;
varying vec2 vUv;
varying vec4 vColor;
varying vec4 vSecondaryColor;

void main() {
    vUv = aUv;
    vColor = aColor;
    vSecondaryColor = aSecondaryColor;
    gl_Position = uProjection * vec4(aPosition, 0.0, 1.0);
}
//#fragment
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vUv;
varying vec4 vColor;
varying vec4 vSecondaryColor;

void main() {
    vec4 texel = texture2D(uTexture, vUv);
#ifdef PMA
    vec4 color = texel * vec4(vColor.rgb * vColor.a, vColor.a) + vSecondaryColor * texel.a * vColor.a;
#else
    vec4 color = texel * vColor + vSecondaryColor;
#endif
#ifdef WITH_DISCARD
    if (color.a < 0.01) discard;
#endif
    gl_FragColor = color;
}
