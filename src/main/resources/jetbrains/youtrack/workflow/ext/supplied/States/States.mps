<?xml version="1.0" encoding="UTF-8"?>
<!-- Placeholder model of the supplied "States" workflow; its rule is States.js. -->
<model name="States"/>
