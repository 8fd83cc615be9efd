package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.GradeData
import java.util.Locale

/** Grade screen: loading, a failure with its actions, or the courses by semester with the GPA. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GradeScreen(
    state: GradeUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenWeb: () -> Unit,
    onLogin: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = GradeScreenStaticContent.Title,
                navigationIcon = { GradeBackButton(onBack) },
                actions = { GradeAppBarActions(onRefresh, onOpenWeb) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (state) {
                GradeUiState.Loading -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GradeScreenStaticContent.LoadingIndicator()
                    Spacer(Modifier.height(12.dp))
                    GradeScreenStaticContent.LoadingCaption()
                }
                is GradeUiState.Failure -> AcademicFailure(state.title, state.detail, Modifier.align(Alignment.Center)) {
                    // A lost session is only fixed by logging in again; any other failure may pass
                    // on a retry.
                    if (state.needLogin) {
                        Button(onClick = onLogin, content = GradeScreenStaticContent.LoginLabel)
                        OutlinedButton(onClick = onOpenWeb, content = GradeScreenStaticContent.LoginOpenWebLabel)
                    } else {
                        Button(onClick = onRefresh, content = GradeScreenStaticContent.RetryLabel)
                        OutlinedButton(onClick = onOpenWeb, content = GradeScreenStaticContent.RetryOpenWebLabel)
                    }
                }
                is GradeUiState.Content -> GradeContent(state.data, onOpenWeb)
            }
        }
    }
}

@Composable
private fun GradeContent(data: GradeData, onOpenWeb: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        item { GradeSummary(data) }
        if (data.courses.isEmpty()) {
            item(content = GradeScreenStaticContent.EmptyText)
            item {
                OutlinedButton(
                    onClick = onOpenWeb,
                    modifier = Modifier.padding(top = 12.dp),
                    content = GradeScreenStaticContent.EmptyOpenWebLabel,
                )
            }
        }
        for (semester in data.semesters) {
            val semesterCourses = data.courses.filter { it.semester == semester }
            item { SemesterItemContent(semester, semesterCourses) }
            // Courses may repeat within a semester (retakes), so items keep position-based keys.
            items(
                count = semesterCourses.size,
                contentType = GradeItemsContentType(GradeItemsNoContentType, semesterCourses),
            ) { index -> GradeItemContent(semesterCourses, index) }
        }
    }
}

@Composable
private fun GradeSummary(data: GradeData) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("平均学分绩点", style = MaterialTheme.typography.labelLarge)
            Text(
                data.gpa?.let { String.format(Locale.ROOT, "%.2f", it) } ?: "—",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "${data.semesters.size} 个学期 · ${data.courses.size} 门课程 · 计入 " +
                    String.format(Locale.ROOT, "%.1f", data.gpaCredits) + " 学分",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
