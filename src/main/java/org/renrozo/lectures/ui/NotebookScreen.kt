package org.renrozo.lectures.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.renrozo.lectures.AppGraph

// PLACEHOLDER: replaced by the Notebook issue.
@Composable
fun NotebookScreen(graph: AppGraph, onBack: () -> Unit) { Text("notebook") }
