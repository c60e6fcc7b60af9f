package com.alnofen.app.data
