package io.telrarel.orknux.server.rating

/** One day of ratings: how many of each score, and the day's average. */
data class RatingDayView(val day: String, val counts: List<Int>, val average: Double?)
