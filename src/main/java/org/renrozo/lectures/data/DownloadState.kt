/*
 * Lists the states a single lecture download moves through.
 */
package org.renrozo.lectures.data

enum class DownloadState { NOT_DOWNLOADED, QUEUED, DOWNLOADING, DONE, FAILED }
