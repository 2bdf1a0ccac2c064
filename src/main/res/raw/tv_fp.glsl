// Scanlines that roll down the picture as time advances.
precision mediump float;

uniform sampler2D textureUnit0;
uniform float time;

varying vec2 texCoord;

void main() {
    vec4 colour = texture2D(textureUnit0, texCoord);
    float line = sin((texCoord.y * 200.0 - time * 20.0) * 3.1415926);
    gl_FragColor = vec4(colour.rgb * (0.8 + 0.2 * line), colour.a);
}
