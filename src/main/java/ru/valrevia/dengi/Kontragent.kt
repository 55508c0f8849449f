package ru.valrevia.dengi

/** Кому/откуда. */
data class Kontragent(val uid: String, val imya: String, val slova: List<String>)
