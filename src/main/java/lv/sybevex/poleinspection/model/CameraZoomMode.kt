/*
 * Lists four zoom choices: automatic, plus three fixed levels.
 */
package lv.sybevex.poleinspection.model

enum class CameraZoomMode { AUTO, WIDE, MEDIUM, TELE }
