package com.cyrarex.pocketserver.security
