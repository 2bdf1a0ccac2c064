// One-direction gaussian blur: across for Orientation 0, down for Orientation 1.
precision mediump float;

uniform sampler2D textureUnit0;
uniform vec2 TexelSize;
uniform int Orientation;
uniform int BlurAmount;
uniform float BlurScale;
uniform float BlurStrength;

varying vec2 texCoord;

float gaussian(float x, float deviation) {
    return exp(-(x * x) / (2.0 * deviation * deviation)) / sqrt(6.2831853 * deviation * deviation);
}

void main() {
    vec2 direction = Orientation == 0 ? vec2(TexelSize.x, 0.0) : vec2(0.0, TexelSize.y);
    float deviation = max(float(BlurAmount) * 0.5, 0.5);
    vec4 colour = texture2D(textureUnit0, texCoord) * gaussian(0.0, deviation);
    // GLSL ES 2.0 loops need a constant bound: BlurAmount is capped at 16.
    for (int i = 1; i <= 16; i++) {
        if (i > BlurAmount) {
            break;
        }
        vec2 offset = direction * float(i) * BlurScale;
        float weight = gaussian(float(i), deviation);
        colour += (texture2D(textureUnit0, texCoord + offset) + texture2D(textureUnit0, texCoord - offset)) * weight;
    }
    gl_FragColor = colour * BlurStrength;
}
