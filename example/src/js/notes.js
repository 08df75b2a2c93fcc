angular.module('notes').controller('NotesController', ['$scope', function ($scope) {
    $scope.notes = ['Buy milk'];
    $scope.add = function (text) {
        $scope.notes.push(text);
    };
}]);
