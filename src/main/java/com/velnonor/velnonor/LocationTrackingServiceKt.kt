package com.velnonor.velnonor

/**
 * App-private history file, written by the service and reset by a "Cleared" marker.
 */
const val FILENAME = "location.txt"
