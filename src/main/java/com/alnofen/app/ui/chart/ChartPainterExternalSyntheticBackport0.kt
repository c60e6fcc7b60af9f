package com.alnofen.app.ui.chart
