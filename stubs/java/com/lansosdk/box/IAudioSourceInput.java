/*
 * Stand-in for the unavailable video engine (com.lansosdk): receiver of the PCM an AudioSource produces.
 */
package com.lansosdk.box;

public interface IAudioSourceInput {
    void samplesInput(byte[] samples, long ptsUs);
}
