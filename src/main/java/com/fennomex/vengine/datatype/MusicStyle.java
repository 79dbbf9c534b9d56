/*
 * Declares the three styles in which note names are given.
 */
package com.fennomex.vengine.datatype;

public class MusicStyle {
    public enum SupportedMusicStyle {
        Western, Carnatic, Hindustani
    }
}
