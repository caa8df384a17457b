package com.elririo.sdk
