angular.module('notes', []);
