package org.renrozo.lectures.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.renrozo.lectures.AppGraph

// PLACEHOLDER: replaced by the Login issue.
@Composable
fun LoginScreen(graph: AppGraph) { Text("login") }
